/*
 * Combines two flags into an Online, Limited or Offline state. networkAvailable comes from a
 * ConnectivityManager callback and reachable comes from setReachable. When the state changes, it
 * posts applyConnectionState to the main looper after 2 seconds. That method updates the current
 * app's connection bar, and when online it may restart an empty app and sends queued uploads.
 * register() must run first to seed the state and start the callbacks, and unregister() stops
 * them.
 */
package com.lanmetra.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader

object ConnectionMonitor {
    private var networkCallback: ConnectionCallback? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending update before a new one is
     * posted.
     */
    private val updateRunnable = Runnable { applyConnectionState() }
    /**
     * Starts as Online with both flags true, so nothing is posted until a flag becomes false.
     */
    private var state: ConnectionState = ConnectionState.Online
    private var reachable: Boolean = true
    private var networkAvailable: Boolean = true

    @JvmStatic
    fun refresh(instance: ConnectionMonitor?) {
        updateState()
    }

    private fun applyConnectionState() {
        val appStack = GuestTokenManager.instance.appStack
        val app = appStack.getCurrent()

        when (state) {
            ConnectionState.Online -> {
                // Restart the app if the loaded structure has no content
                val structure = app.getStructure()
                // A null structure does not trigger a restart. Only a loaded structure with no
                // content does.
                if (structure != null && !structure.hasContent()) {
                    TheChurchApp.restartApp(TheChurchApp.getAppContext())
                }
                AsyncDataUploader.transmitQueuedItems()
                app.showConnectionBar(false, false, false, "Online")
            }
            ConnectionState.Limited -> app.showConnectionBar(true, true, true, "Trying to connect...")
            ConnectionState.Offline -> app.showConnectionBar(true, false, false, "Offline")
        }
    }

    private fun updateState() {
        // Network with reachability gives Online, and network without reachability gives Limited.
        // No network gives Offline whatever the reachability.
        val newState = when {
            networkAvailable && reachable -> ConnectionState.Online
            networkAvailable && !reachable -> ConnectionState.Limited
            else -> ConnectionState.Offline
        }
        // Debounced: going Offline and then back to Online within 2 seconds cancels the first
        // pending run. Only the final state is applied.
        if (newState != state) {
            state = newState
            handler.removeCallbacks(updateRunnable)
            handler.postDelayed(updateRunnable, 2000L)
        }
    }

    fun setReachable(isReachable: Boolean) {
        reachable = isReachable
        updateState()
    }

    /**
     * Does not recompute the state. Callers follow it with refresh or updateState.
     */
    fun setNetworkAvailable(isAvailable: Boolean) {
        networkAvailable = isAvailable
        // the caller triggers the state update
    }

    fun register() {
        if (networkCallback == null) {
            networkCallback = ConnectionCallback()
        }
        // Seeds availability from UrlUtils.isConnected() before any callback arrives.
        networkAvailable = UrlUtils.isConnected()
        updateState()

        // Only networks with internet access and no restriction are tracked.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()

        val context = TheChurchApp.getAppContext()
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }

    fun unregister() {
        val callback = networkCallback ?: return
        val context = TheChurchApp.getAppContext()
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(callback)
        networkCallback = null
    }

    class ConnectionCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setNetworkAvailable(true)
            refresh(ConnectionMonitor)
        }

        override fun onLost(network: Network) {
            setNetworkAvailable(false)
            refresh(ConnectionMonitor)

            // Re-registration is posted to the main looper and only happens while an activity is
            // current. It renews the network callback after a loss.
            val handler = Handler(Looper.getMainLooper())
            val action = Runnable {
                if (TheChurchApp.getCurrentActivity() != null) {
                    unregister()
                    register()
                }
            }
            handler.post(action)
        }
    }
}
