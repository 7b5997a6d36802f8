package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.DeepLinkUtil
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.Logger
import com.lanmetra.util.StringUtils

/**
 * Entry activity that picks the first screen (the app utility screen or home plus any deep link)
 * and then finishes itself.
 */
class SplashActivity : Activity() {
    private fun initWindow() {
        logDeviceInfo()

        window.setFormat(PixelFormat.RGBA_8888)

        // The analytics session is reset before the new session timestamp is recorded, so the new
        // session starts with no leftover analytics.
        TheChurchApp.clearSessionAnalytics()
        TheChurchApp.updateSessionTimestamp()
    }

    private fun launchAppUtility() {
        // Skips launching when the activity is already finishing, so a second start and a second
        // finish are not issued.
        if (!isFinishing) {
            val nextIntent = Intent(this, AppUtilityActivity::class.java)
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(nextIntent)
            this.finish()
        }
    }

    private fun routeToHome() {
        if (isFinishing) {
            return
        }

        // The session timeout is checked before navigating, so an expired session is handled
        // before any home or deep link screen opens.
        TheChurchApp.checkSessionTimeout(this)

        navigateOnLaunch()

        // Splash finishes after navigation has been started, so it does not remain in the back
        // stack.
        this.finish()
    }

    private fun navigateOnLaunch() {
        // If the app is already active, the main activity is brought forward with CLEAR_TOP;
        // otherwise home is opened only when every pending handler asks to pop to the main tabs
        // first.
        if (TheChurchApp.isActive()) {
            MainActivity.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (shouldNavigateToHome()) {
            NavigationHandler.navigate("home", null as String?, TheChurchApp.getAppContext())
        }

        /**
         * Handle redirect uri
         */
        val intent = this.intent
        val uri = intent.data
        // When the URI queues handlers, neither the universal link fallback nor the notification
        // intent is processed, so the same launch is never handled twice.
        val wasQueued = DeepLinkUtil.queueSapHandlersFromUri(uri)
        if (!wasQueued) {
            DeepLinkUtil.openUniversalLink(uri, "default")
        }

        /**
         * See if this is a notification push
         */
        // only handle if the targets did not get queued from the URI handler.
        if (!wasQueued) {
            DeepLinkUtil.handleNotificationIntent(intent)
        }
    }

    /**
     * Log the device info
     */
    private fun logDeviceInfo() {
        // log the package and dimensions
        Logger.log(TAG, packageName)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        Logger.log(TAG, displaymetrics.widthPixels.toString() + "x" + displaymetrics.heightPixels)
        Logger.log(TAG, displaymetrics.toString())
    }


    /**
     * Determines if the home screen should be opened before any deep link handlers.
     *
     * @return true, if there is not a handler or handlers or if all handlers specify that the home activity should be popped to before being processed.
     */
    private fun shouldNavigateToHome(): Boolean {
        //resolve handlers from the intent
        var handlers: List<ActionHandler?>?

        val intent = this.intent
        val uri = intent.data
        handlers = NavigationHandler.getSapHandlersFromUri(uri)

        // fall back to a handler carried by the intent
        if (!StringUtils.isNotEmpty(handlers)) {
            val notificationHandler = NavigationHandler.getSapHandlerFromIntent(intent)
            if (notificationHandler != null) {
                handlers = listOf<ActionHandler?>(notificationHandler)
            }
        }

        var shouldQueue = true
        if (StringUtils.isNotEmpty(handlers)) {
            for (handler in handlers!!) {
                // Logical AND over all handlers: one handler returning false makes the result
                // false, and the loop stops at the first false.
                shouldQueue = shouldQueue && handler!!.shouldPopToMainTabsBeforeDeepLink()
                if (shouldQueue == false) {
                    break
                }
            }
        }

        return shouldQueue
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initWindow()

        // Tablets may rotate freely; phones are kept in portrait.
        if (!DeviceUtils.isTablet()) {
            // Sensor portrait still allows flipping between upright and upside-down portrait on
            // phones.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // The app utility check takes priority; when it is true, home routing and deep link
        // handling never run for this launch.
        val shouldShowAppUtilityScreen = FeedApi.isAppUtility()
        if (shouldShowAppUtilityScreen) {
            launchAppUtility()
        } else {
            routeToHome()
        }
    }

    override fun onStop() {
        super.onStop()

        TheChurchApp.onActivityPaused()
    }

    companion object {
        private const val TAG: String = "SplashActivity"
    }
}
