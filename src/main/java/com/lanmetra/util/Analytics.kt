/*
 * Sends analytics data to Firebase Analytics, and does nothing unless
 * GuestTokenManager.instance.enabled is true. buildBaseParams gathers device and app fields, which
 * sendUserProperties stores as user properties. logAnalyticsEvent adds the session and active app
 * key to the caller's params and passes them to sendEventBundle, which turns them into a Bundle
 * and logs the event.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import java.util.Locale

object Analytics {

    /**
     * Values may be null, for example root_appkey when there is no root instance.
     */
    private fun buildBaseParams(): HashMap<String, String?> {
        val params = HashMap<String, String?>()

        val rootInstance = ApplicationInstance.getRootInstance()
        params["root_appkey"] = rootInstance?.appKey
        params["app_version"] = "6.2.1"
        params["device_language"] = Locale.getDefault().toString()
        params["device_model"] = Build.MODEL
        params["device_os"] = "Android"
        params["device_os_version"] = Build.VERSION.RELEASE
        params["device_resolution"] = DeviceUtils.getDeviceResolution()
        params["device_timezone_offset"] = DeviceUtils.getTimezoneOffset()
        params["device_type"] = DeviceUtils.getDeviceType().toString()
        params["user_install_id"] = AppUtil.getUserInstallId()

        val isAppUtility = FeedApi.isAppUtility()

        // The app_debug_apputility key is only added when FeedApi.isAppUtility() returns true, and
        // its value is then "1".
        if (isAppUtility) {
            params["app_debug_apputility"] = if (isAppUtility) "1" else "0"
        }

        params["build_type"] = "release"

        return params
    }

    /**
     * Only String, Boolean, Int and Float values reach the Bundle. Values of any other type, such
     * as Long or Double, are dropped without notice.
     */
    private fun sendEventBundle(event: String, eventParams: HashMap<String, Any>) {
        val firebaseParams = Bundle()
        for ((key, value) in eventParams.entries) {
            when (value) {
                is String -> {
                    // Strings are cut to their first 100 characters, so a 150-character value
                    // keeps 100 and a 40-character value is kept whole.
                    val length = Math.min(100, value.length)
                    val trimmed = value.substring(0, length)
                    firebaseParams.putString(key, trimmed)
                }
                is Boolean -> {
                    firebaseParams.putBoolean(key, value)
                }
                is Int -> {
                    firebaseParams.putInt(key, value)
                }
                is Float -> {
                    firebaseParams.putFloat(key, value)
                }
            }
        }

        TheChurchApp.getFirebaseAnalytics().logEvent(event, firebaseParams)
    }

    fun sendUserProperties() {
        if (! GuestTokenManager.instance.enabled) return
        val userProperties = buildBaseParams()
        val firebaseInstance = TheChurchApp.getFirebaseAnalytics()
        for ((key, value) in userProperties.entries)
        {
            // A null value is passed through as it is.
            firebaseInstance.setUserProperty(key, value)
        }
    }

    fun logAnalyticsEvent(event: String, eventParams: Map<String, Any>?) {
        if (! GuestTokenManager.instance.enabled) return

        val allParams = HashMap<String, Any>()
        // session_id and active_appkey are put after the caller's params, so they replace any
        // caller values with the same keys.
        eventParams?.let {  allParams.putAll(it) }

        // Falls back to an empty string when there is no current instance, so both keys are always
        // present.
        val sessionId = ApplicationInstance.getCurrentInstance()?.getSessionId() ?: ""
        allParams["session_id"] = sessionId

        val activeApp: AppHandler? = ApplicationInstance.getCurrentInstance()
        val appKey = activeApp?.appKey ?: ""
        allParams["active_appkey"] = appKey

        sendEventBundle(event, allParams)
    }

}
