/*
 * Installs the platform HttpResponseCache under cacheDir/http and reads cached bodies and ETags
 * from it. It also keeps an LRU map from original URLs to redirect URLs, stored in preferences as
 * Gson JSON. install(), called directly or through initializeAsync, creates the map, the Gson
 * instance and the cache. Until it runs, putRedirect stores nothing and cache lookups do not
 * follow redirects. flush() saves the redirect map and then flushes the HTTP cache to disk.
 */
package com.lanmetra.util

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.storage.StorageManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.zip.GZIPInputStream
import kotlin.math.min

object CacheManager
{
    private const val TAG = "CacheManager"

    private const val CACHE_DIR_NAME = "http"
    private const val CACHE_SIZE_MB = 128
    private const val MAX_ENTRIES = 1000
    private const val BYTES_PER_MB = 1024f * 1024f
    private const val REDIRECT_KEY_NAME = "HTTP_REDIRECT_KEY_MAP"

    // All three fields are null until install() assigns them.
    private var cacheMapType: Type? = null
    private var redirectMap: androidx.collection.LruCache<String, String>? = null
    private var gson: Gson? = null

    class CacheInitTask : AsyncTask<Void, Void, Void>()
    {
        override fun doInBackground(vararg params: Void?): Void?
        {
            try
            {
                install()
            }
            catch (ex: Exception)
            {
                Log.e(TAG, "Failed to initialize: " + ex.message)
            }
            return null
        }
    }

    // The anonymous subclass keeps the full generic LruCache type so Gson can deserialize into it.
    private class CacheMapTypeToken : TypeToken<androidx.collection.LruCache<String, String>>()

    fun closeResponse(response: CacheResponse?)
    {
        try { response?.body?.close() }
        catch (ignore: Exception) {}
    }

    @Suppress("SameParameterValue")
    fun getCachedResponse(url: String?, method: String?): CacheResponse?
    {
        var response: CacheResponse? = null

        try
        {
            // These are the request headers passed to the cache lookup. The method defaults to GET
            // when null.
            val headers: Map<String, List<String>> = mapOf(
                "Accept-Encoding" to listOf("gzip")
            )
            val cache = HttpResponseCache.getInstalled()
            val uri = URI(url)
            response = cache?.get(
	            uri,
	            method ?: "GET",
	            headers
            )
            // On a miss, it looks up a stored redirect target for the URL and tries the cache
            // again with that URL.
            if (response == null)
            {
                val redirect = getRedirect(url!!)
                redirect?.let {
	                response = cache?.get(
		                URI(redirect),
		                method ?: "GET",
		                headers
	                )
                }
            }
        }
        catch (ex: Exception)
        {
            // Any failure, including a null or malformed URL, gives null.
            Log.w(TAG, "Cached response not available", ex)
            return null
        }

	    return response
    }

	fun getCachedData(url: String?, method: String?): ByteArray?
    {
        var data: ByteArray?  = null
        var zipStream: GZIPInputStream? = null
        var stream: InputStream? = null

        try
        {
            val response: CacheResponse? = getCachedResponse(url, method)
            // Only the first Content-Encoding value is checked, ignoring case. A missing header
            // means the body is read as plain bytes.
            val gzipped = response?.headers?.get("Content-Encoding")?.get(0)?.lowercase()?.contains("gzip") ?: false
            if (gzipped)
            {
                zipStream = GZIPInputStream(response?.body)
                stream = zipStream
            }
            else
            {
                stream = response?.body
            }

            // Reads the whole body into memory.
            data = if (stream == null) { null } else { stream.readBytes() }
            stream?.close()

            data?.let { Log.i(TAG, "Found cached data for url: $url") }
            return data
        }
        catch (ex: Exception)
        {
            Log.w(TAG, "Cached data not available", ex)
            return null
        }
    }

    @Throws(IOException::class)
    fun getCachedEtag(url: String?, method: String?): String?
    {
        var etag: String? = null
        val response = getCachedResponse(url, method)
        // The body is closed before the headers are read, because only the headers are needed. The
        // first "etag" value is returned, or null if there is no response or no header.
        closeResponse(response)
	    response?.headers?.get("etag")?.let {
		    etag = it[0]
	    }
	    return etag
    }

	fun install()
	{
		// 128 × 1,048,576 = 134,217,728 bytes.
		var cacheSize = (CACHE_SIZE_MB * BYTES_PER_MB).toLong()
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			val storageManager = TheChurchApp.getAppContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
			try
			{
				// On Android O and later, the size is capped at the app's cache quota minus one
				// byte. If the quota cannot be read, the size stays at 128 MB.
				val quota = storageManager.getCacheQuotaBytes(StorageManager.UUID_DEFAULT) - 1
				cacheSize = min(cacheSize, quota)
			}
			catch (ignored: java.lang.Exception) {}
		}

		try
		{
			val cache = HttpResponseCache.install(File(TheChurchApp.getAppContext().cacheDir, CACHE_DIR_NAME), cacheSize)
			Log.i(TAG, "HTTP Cache Size: ${cache.size() / BYTES_PER_MB} MB, Capacity: ${cacheSize / BYTES_PER_MB} MB")
		}
		catch (ex: java.lang.Exception)
		{
			Log.w(TAG, "HTTP response cache installation failed", ex)
		}

		// A fresh map holds at most 1000 entries. loadRedirects replaces it when saved data
		// exists.
		redirectMap = androidx.collection.LruCache(MAX_ENTRIES)

		cacheMapType = CacheMapTypeToken().type
		val builder = GsonBuilder()
		// Lets Gson create an LruCache with MAX_ENTRIES capacity when deserializing, because the
		// class has no no-argument constructor.
		builder.registerTypeAdapter(cacheMapType, InstanceCreator<androidx.collection.LruCache<String, String>> { type -> createRedirectMap(type) })
		gson = builder.create()

		loadRedirects()
	}

	@Suppress("unused")
    fun initializeAsync()
    {
        // Runs install() on the shared thread pool. Exceptions are only logged.
        CacheInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Does nothing before install() has created the map.
    fun putRedirect(originalUrl: String, redirectUrl: String)
    {
        if (redirectMap === null)
        {
            return
        }

        synchronized(redirectMap!!) {
            redirectMap?.put(originalUrl, redirectUrl)
        }
    }

    fun flush()
    {
        // Saves redirects before flushing the HTTP cache. Both steps go through even when the
        // other has nothing to do.
        saveRedirects()
        HttpResponseCache.getInstalled()?.flush()
        Log.i(TAG, "HTTP Cache written to filesystem")
    }

    private fun loadRedirects()
    {
        val prefs = TheChurchApp.getPreferences()
        val serialized = prefs.getString(REDIRECT_KEY_NAME, null)
        if (serialized != null)
        {
            redirectMap = gson?.fromJson<androidx.collection.LruCache<String, String>>(serialized, cacheMapType)
        }
    }

    private fun saveRedirects()
    {
        try
        {
            // Any serialization or preference error is swallowed, so the saved redirects stay
            // unchanged.
            val serialized = gson?.toJson(redirectMap)
            serialized?.let{
                val editor = TheChurchApp.getPreferences().edit()
                editor.putString(REDIRECT_KEY_NAME, it)
                // commit() writes synchronously on the calling thread.
                editor.commit()
            }
        }
        catch (ignored: Exception) {}
    }

    private fun getRedirect(url: String?): String?
    {
        if (redirectMap === null)
	        return null

        synchronized(redirectMap!!) {
	        // A null URL returns null without a lookup.
	        return redirectMap?.get(url ?: return null)
        }
    }

    private fun createRedirectMap(type: Type?): androidx.collection.LruCache<String, String>
    {
        return androidx.collection.LruCache(MAX_ENTRIES)
    }
}
