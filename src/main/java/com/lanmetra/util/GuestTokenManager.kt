/*
 * Requests a guest token by sending an "emit_guest_token" module command through the React bridge,
 * then stores the token and fires the waiting callback when onTokenReceived is called. The
 * companion holds a shared instance whose configured class types are used to build downloaders and
 * application instances by reflection.
 */
package com.lanmetra.util

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.DownloadCallback
import java.lang.reflect.Type

open class GuestTokenManager {
    var guestToken: String? = null
    /**
     * Only one callback is held, so a second request made before the token arrives replaces the
     * first caller's callback.
     */
    private var completionHandler: Callback2? = null
    internal var downloaderType: Type = AsyncHttpDownloader::class.java
        private set
    var appStack = AppStackManager()
        private set
    var enabled: Boolean = true
        private set

    fun requestGuestToken(context: Context, completionHandler: Callback2) {
        this.completionHandler = completionHandler
        emitGuestToken(context)
    }

    open fun emitGuestToken(context: Context) {
        val bundle = Bundle()
        val moduleCommandBundle = Bundle()
        moduleCommandBundle.putString("name", "emit_guest_token")
        bundle.putBundle("moduleCommand", moduleCommandBundle)
        ReactPlatformBridge.registerCommonModule(context, bundle)
    }

    fun onTokenReceived(guestToken: String?) {
        this.guestToken = guestToken
        // The callback is cleared before it runs, so it fires at most once, and a new request made
        // from inside onComplete keeps its own callback.
        val handler = completionHandler
        completionHandler = null
        handler?.onComplete()
    }

    companion object {

        @JvmField
        var instance = GuestTokenManager()

        @JvmStatic
        fun createDownloader(callback: DownloadCallback): AsyncHttpDownloader {
            // downloaderType must be a Class with a public constructor taking a DownloadCallback;
            // otherwise getConstructor throws NoSuchMethodException.
            val c = instance.downloaderType as Class<*>
            val ctor = c.getConstructor(DownloadCallback::class.java)
            return ctor.newInstance(callback) as AsyncHttpDownloader
        }

        fun createApplicationInstance(appKey: String): ApplicationInstance {
            // The configured instance type needs a public constructor taking a single String key,
            // or the lookup throws.
            val c = instance.appStack.instanceType as Class<*>
            val ctor = c.getConstructor(String::class.java)
            return ctor.newInstance(appKey) as ApplicationInstance
        }
    }
}
