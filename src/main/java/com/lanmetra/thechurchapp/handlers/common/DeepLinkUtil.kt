/*
 * Turns external inputs into queued navigation handlers and manages app handlers on the global
 * stack. A one-time clipboard check, run only on a fresh launch, opens an https link from an
 * allowed domain as a universal link. openUniversalLink resolves a link with uncached HEAD
 * requests and queues the handlers decoded from the redirect target. Notification intents record
 * an "opened" metric and then queue their handler. The last two helpers walk TheChurchApp.handlers
 * from the top.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.dataObjects.MetricData
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.util.Analytics
import com.lanmetra.util.GuestTokenManager
import com.lanmetra.util.StringUtils
import com.lanmetra.util.UriUtils
import com.lanmetra.util.http.DownloadCallback
import com.lanmetra.util.http.HttpOptions
import com.lanmetra.util.http.KeyValuePair
import com.lanmetra.util.StoragePaths

class DeepLinkUtil {

    companion object {

        /**
         * Check clipboard for a link and open it if it's present.
         */
        fun checkClipboardForLink(): Boolean {
            val preferences = TheChurchApp.getPreferences()
            // Stays null unless the clipboard holds a clip.
            var uri = null as Uri?

            // make sure we haven't already checked the clipboard
            val key = "is_clipboard_check_completed_for_first_app_launch"
            // The flag is stored before the clipboard is read, so the check happens at most once
            // per install, even when the clipboard is empty.
            if (preferences.getBoolean(key, false) == true) {
                return false
            }

            // don't check clipboard if user has already loaded a handler
            if (TheChurchApp.handlers.size > 0) {
                return false
            }

            // remember that the clipboard was checked
            val editor = preferences.edit()
            editor.putBoolean(key, true)
            // commit writes synchronously, so the flag is saved before the clipboard is read.
            editor.commit()

            // get clipboard manager
            val context = TheChurchApp.getAppContext()
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // extract uri from plain text clip
            if (clipboard.hasPrimaryClip()) {
                val primaryClip = clipboard.primaryClip
                val primaryClipItem = primaryClip?.getItemAt(0)
                // Prefers a URI item and otherwise parses the clip's text. Only the first item is
                // used.
                uri = primaryClipItem?.uri ?: StringUtils.parseUri(TAG, primaryClipItem?.text.toString())
            }

            // open clipboard url as a universal link if it's https
            if (uri?.scheme == "https") {
                val host = uri.host
                // Domain match, so these names and their subdomains qualify.
                if (host != null && listOf("short.example", "vendor.example", "vendor-cdn.example").any { host == it || host.endsWith(".$it") }) {
                    openUniversalLink(uri, "clipboard")
                    return true
                }
            }
            return false
        }

        /**
         * Returns true only when the URI decodes to at least one handler, which is then queued.
         */
        fun queueSapHandlersFromUri(uri: Uri?): Boolean {
            val handlers = NavigationHandler.getSapHandlersFromUri(uri)
            if (StringUtils.isNotEmpty(handlers)) {
                NavigationHandler.queueSapHandlers(handlers)
                return true
            }
            return false
        }

        /**
         * Sends a HEAD request to the link. A direct redirect is decoded into handlers. If the
         * response instead carries an X-Sap-Short-Url header with a non-error status, a second
         * HEAD to that short URL is followed and its redirect is decoded. The link is saved only
         * when handlers are queued. Returns true once the request starts, not when it succeeds.
         */
        fun openUniversalLink(uri: Uri?, source: String): Boolean {
            if (uri != null && "https" == uri.scheme) {
                if (source == "default") {
                    Analytics.logAnalyticsEvent("universal_link_default", mapOf("url" to uri.toString()))
                } else if (source == "clipboard") {
                    Analytics.logAnalyticsEvent("universal_link_from_clipboard", mapOf("url" to uri.toString()))
                }

                // The same uncached HEAD options, including the sap-source header, are reused for
                // both requests.
                val method = HttpOptions()
                method.useCache = false
                method.method = "HEAD"
                method.headers = listOf(KeyValuePair("sap-source", source))

                val tracker = GuestTokenManager.createDownloader(object : DownloadCallback() {
                    override fun onResponse(body: ByteArray?, statusCode: Int, headers: MutableMap<String, String>?, cache: Boolean, replace: Boolean) {
                        val shortUri = StringUtils.parseUri(TAG, headers?.get("X-Sap-Short-Url"))
                        if (!UriUtils.isErrorCode(statusCode) && shortUri != null) {
                            val tracker = GuestTokenManager.createDownloader(object : DownloadCallback() {
                                override fun onRedirect(redirectUrl: String) {
                                    val redirectUri = StringUtils.parseUri(TAG, redirectUrl)
                                    if (queueSapHandlersFromUri(redirectUri)) {
                                        // Saves the short URL, not the link that was opened,
                                        // because the handlers came from its redirect.
                                        StoragePaths.saveLink(shortUri.toString())
                                    }
                                }
                            })
                            tracker.download(shortUri.toString(), null, method)
                        }
                    }

                    override fun onRedirect(redirectUrl: String) {
                        val redirectUri = StringUtils.parseUri(TAG, redirectUrl)
                        if (queueSapHandlersFromUri(redirectUri)) {
                            // Here the redirect came from the opened link itself, so that link is
                            // saved.
                            StoragePaths.saveLink(uri.toString())
                        }
                    }
                })
                tracker.download(uri.toString(), null, method)
                return true
            }
            return false
        }

        /**
         * Records the metric only when the intent has a non-empty id. The metrics_url extra may be
         * absent. The handler is queued whether or not a metric was sent.
         */
        fun handleNotificationIntent(intent: Intent) {
            // get id and record metric
            val id = intent.getStringExtra("id")
            if (StringUtils.isNotEmpty(id)) {
                val subtype = intent.getStringExtra("subtype")
                val metricData = MetricData()
                metricData.type = "notification_event"
                metricData.subtype = subtype
                metricData.action = "opened"
                metricData.id = id
                val url = intent.getStringExtra("metrics_url")
                AsyncDataUploader.getInstance().uploadMetric(metricData, url)
            }

            // queue handler from intent
            val handler = NavigationHandler.getSapHandlerFromIntent(intent)
            if (handler != null) {
                NavigationHandler.queueSapHandler(handler)
            }
        }

        /**
         * Returns the app key of the topmost app handler in the stack that has one
         */
        fun getLastAppKey(): String? {
            // iterate through handlers in stack until we find one with an app key
            val handlers = TheChurchApp.handlers
            if (handlers != null) {
                var i = handlers.size - 1
                while (i >= 0) {
                    // Post-decrement reads index i and then moves down, so the scan goes from the
                    // top of the stack to the bottom.
                    val handler = handlers[i--]
                    if (handler is AppHandler) {
                        if (StringUtils.isNotEmpty(handler.appKey)) {
                            return handler.appKey
                        }
                    }
                }
            }

            return null
        }

        /**
         * Removes every app handler that has a non-empty app key. It walks backwards so that each
         * removal shifts only entries already visited.
         */
        fun removeAppHandlers() {
            // remove the app handlers
            val handlers = TheChurchApp.handlers
            if (handlers != null) {
                var i = handlers.size - 1
                while (i >= 0) {
                    val handler = handlers[i--]
                    if (handler is AppHandler) {
                        if (StringUtils.isNotEmpty(handler.appKey)) {
                            // i has already been decremented, so i + 1 is the index of the handler
                            // just read.
                            handlers.removeAt(i + 1)
                        }
                    }
                }
            }
        }

        /**
         * Log tag passed to StringUtils.parseUri.
         */
        private const val TAG = "NavigationUtil"
    }
}
