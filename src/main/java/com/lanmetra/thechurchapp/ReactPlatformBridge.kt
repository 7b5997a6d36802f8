/*
 * A React Native module that gives JavaScript access to native app services: auth tokens, the top,
 * status and tab bars, push registration, saved media playback positions, download state, layout
 * measurements and navigation dispatch. Most JS-callable methods post their work to the main
 * looper and answer through a Callback, while a few read state right away on the calling thread.
 * Traffic from native code to JS comes in as local broadcasts, which the three receivers
 * registered at construction turn into device events through sendEvent. The companion object holds
 * static emit helpers and the single "Common" ReactDelegate. It keeps that delegate and its
 * lifecycle callback in shared fields, so each new registration tears down the previous one.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.media.MediaFragment
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.thechurchapp.media.PlaybackParams
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.AppUtil
import com.lanmetra.util.Analytics
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.GuestTokenManager
import com.lanmetra.util.PushUtil
import com.lanmetra.util.ReactJsonUtils
import com.lanmetra.util.UriUtils
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.topBar.TopBar

/**
 * React builds this module with the application context. JS finds it under the name returned by
 * getName, and its receivers stay tied to this instance.
 */
class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Reads the "accessToken" extra of a "logout" broadcast and passes it on as it is, so it is
     * null when the sender left it out.
     */
    private val LOGOUT_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val accessToken = intent.getStringExtra("accessToken")
            logoutEventReceived(accessToken)
        }
    }
    /**
     * Passes the whole intent on, because mediaDownloadEventReceived reads its "downloadKey" extra
     * itself.
     */
    private val MEDIA_DOWNLOAD_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }
    /**
     * The context parameter is nullable here, unlike the other two receivers, and it is not read.
     */
    private val TOP_BAR_STYLE_CHANGED_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            topBarStyleChangedEventReceived(intent)
        }
    }
    var handler: NavigationHandler? = null

    /**
     * The receivers are registered when the module is constructed. They use the application
     * context's LocalBroadcastManager, so only in-process broadcasts with the actions "logout",
     * "mediaDownloadEvent" and "TopBarStyleChanged" reach them.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(LOGOUT_EVENT_RECEIVER, IntentFilter("logout"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER, IntentFilter("mediaDownloadEvent"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(TOP_BAR_STYLE_CHANGED_EVENT_RECEIVER, IntentFilter("TopBarStyleChanged"))
    }

    /**
     * Takes the provider id from the action handler of the current activity. That id is null when
     * the activity is not a FragmentHostActivity or has no handler. The id is then resolved
     * against the auth manager of the current app-stack instance, and getProviderById decides what
     * a null id yields.
     */
    fun getAuthProviderForCurrentContext(): AuthProvider? {
        val instance = GuestTokenManager.instance.appStack.getCurrent()
        val authProviderId = (currentActivity as? FragmentHostActivity)?.actionHandler?.authProviderId
        return instance.authManager.getProviderById(authProviderId)
    }

    @ReactMethod
    fun getGooglePlayServicesAvailable(callback: Callback) {
        // Runs on the module's calling thread rather than the main looper, and passes the boolean
        // straight to JS.
        val available = AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext())
        callback.invoke(available)
    }

    @ReactMethod
    fun getHeaders(callback: Callback) {
        // The header map is serialized to a JSON string for JS. If serialization throws, JS gets
        // null instead of an error.
        val anyMap = UriUtils.getHeaders()
        try {
            val headers = Gson().toJson(anyMap)
            callback.invoke(headers)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        // Called synchronously, so JS receives whatever token PushUtil holds at this moment,
        // including null.
        val token = PushUtil.getPushDeviceToken()
        callback.invoke(token)
    }

    @ReactMethod
    fun getDebugInfo(callback: Callback) {
        // The diagnostic text is gathered outside the try, so only the callback invocation is
        // guarded.
        val diagText = FeedApi.getDiagnosticText()
        try {
            callback.invoke(diagText)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun getUserInstallId(callback: Callback) {
        // The install id is read before the try, so only the callback invocation is guarded.
        val installID = AppUtil.getUserInstallId()
        try {
            callback.invoke(installID)
        } catch (e: Exception) {
            callback.invoke(null as String?)
        }
    }

    @ReactMethod
    fun promptLogin() {
        // Does nothing when no provider resolves for the current activity. Otherwise authenticate
        // gets true as its third argument and the current app-stack instance as its last one.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            val provider = getAuthProviderForCurrentContext()
            provider?.authenticate(
                    null,
                    null,
                    true,
                    null,
                    GuestTokenManager.instance.appStack.getCurrent())
        })
    }

    @ReactMethod
    fun resetAuthRetryState() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Does nothing unless the current activity is a FragmentHostActivity with an action
            // handler.
            val handler = (currentActivity as? FragmentHostActivity)?.actionHandler
            handler?.resetAuthRetryState()
        })
    }

    @ReactMethod
    fun authFailed(response: ReadableMap) {
        // Runs on the calling thread and flattens the JS response into string pairs for
        // handleAuthErrorResponse.
        Log.e(TAG, "authFailed()")
        val responseForHeader: MutableMap<String?, String?> = HashMap<String?, String?>()
        // JS numbers arrive as doubles, so a status of 401.0 is stored as the string "401".
        val statusCode = response.getDouble("status").toInt()
        responseForHeader["status"] = Integer.toString(statusCode)
        // The response must carry "url", because the non-null assertion throws when getString
        // returns null.
        val url = response.getString("url")!!
        responseForHeader["url"] = url
        val headers = response.getMap("responseHeaders")
        val headersMap = headers?.toHashMap()?.toMap() as? Map<String, String>
        // Response headers are merged after "status" and "url", so a header with either name
        // overwrites that entry.
        headersMap?.let { responseForHeader.putAll(it) }
        // The map is handed on only when the current activity is a FragmentHostActivity with an
        // action handler; otherwise the call has no effect.
        if (currentActivity != null) {
            val actionHandler = (currentActivity as? FragmentHostActivity)?.actionHandler
            actionHandler?.handleAuthErrorResponse(responseForHeader)
        }
    }

    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        // The style names the status bar content, so the palettes are crossed: "light" picks the
        // dark theme palette and "dark" picks the light one. Any other string leaves the palette
        // null, and both builders then run without overrides.
        var customPalette: ColorPalette? = null
        if (style == "light") {
            customPalette = DisplayOptions.getDarkThemePalette()
        } else if (style == "dark") {
            customPalette = DisplayOptions.getLightThemePalette()
        }
        val customColorPalette: ColorPalette? = customPalette
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            val activity = currentActivity as? BaseActivity
            if (customColorPalette != null) {
                // Clears the primary color, accent color and palette key, which leaves the custom
                // palette as the only explicit input to each builder's build().
                activity?.createTopBarThemeBuilder()?.setPrimaryColor(null)?.setPrimaryAccentColor(null)?.setPaletteKey(null)
                        ?.setPalette(customColorPalette)?.build()
                activity?.createStatusBarThemeBuilder()?.setPrimaryColor(null)?.setPrimaryAccentColor(null)?.setPaletteKey(null)
                        ?.setPalette(customColorPalette)?.build()
            } else {
                activity?.createTopBarThemeBuilder()?.build()
                activity?.createStatusBarThemeBuilder()?.build()
            }
        })
    }

    @ReactMethod
    fun notifyAppUserSettingsUpdated() {
        // Sends the native "AppUserHandlerEvent" broadcast first and then the JS event
        // "NotifyAppUserSettingsUpdated" with an empty map, both on the main looper.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            val handlerUpdate = Intent("AppUserHandlerEvent")
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(handlerUpdate)
            sendEvent(reactApplicationContext, "NotifyAppUserSettingsUpdated", Arguments.createMap())
        })
    }

    @ReactMethod
    fun notifyAppUserSettingChanged() {
        // Unlike notifyAppUserSettingsUpdated, this sends only the native broadcast, without a JS
        // event, and does so on the calling thread.
        val handlerUpdate = Intent("AppUserHandlerEvent")
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(handlerUpdate)
    }

    @ReactMethod
    fun setTabBarVisibility(visibility: Boolean?, isAnimated: Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Returns early when there is no BaseActivity. Only an explicit false hides the tab
            // bar; true and null both show it.
            var activityMenuHost = currentActivity as? BaseActivity ?: return@Runnable
            val tabbar = activityMenuHost.findViewById<BottomNavigationView?>(R.id.bottom_tabbar)
            if (tabbar != null) {
                if (visibility == false) {
                    tabbar.setVisibility(View.GONE)
                } else {
                    tabbar.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    @ReactMethod
    fun setNavigationBarVisibility(visible: Boolean?, isAnimated: Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            var activityMenuHost = currentActivity as? BaseActivity
            val navigationBarController = if (activityMenuHost != null) activityMenuHost.supportActionBar else null
            if (navigationBarController != null) {
                // A null visible counts as shown for the action bar. The background view below,
                // however, becomes visible only on an explicit true, so null shows the action bar
                // while the background view is set not visible.
                if (visible == true || visible == null) {
                    navigationBarController.show()
                } else {
                    navigationBarController.hide()
                }
            }
            ViewUtils.setVisible(
                    activityMenuHost?.findViewById<View?>(R.id.top_bar_background),
                    visible == true)
        })
    }

    /**
     * JSON that fails to parse falls back to TopBarStyle.DEFAULT instead of skipping the update. A
     * null JSON string does nothing.
     */
    @ReactMethod
    fun setTopBarStyle(topBarStyleJSON: String?, showLoadingIndicator: Boolean?, isAnimated: Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            val activity = currentActivity
            if (topBarStyleJSON != null && activity is BaseActivity) {
                var topBarStyle = TopBarStyle.DEFAULT
                try {
                    val gson = GsonBuilder().create()
                    topBarStyle = gson.fromJson(topBarStyleJSON, TopBarStyle::class.java)
                } catch (ex: Exception) {
                }
                // Null flags are passed on as false.
                activity.applyTopBarStyle(topBarStyle, showLoadingIndicator == true, isAnimated == true)
            }
        })
    }

    @ReactMethod
    fun setTopBarTitle(title: String?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            val activity = currentActivity
            if (title != null && activity is BaseActivity) {
                // The title goes to the activity's onResult. A null title or an activity that is
                // not a BaseActivity makes the call do nothing.
                activity.onResult(title)
            }
        })
    }

    @ReactMethod
    fun getMediaPlayPositionForKey(key: String, callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // JS receives null when no saved item exists for the key, and otherwise the item's
            // lastPlayedPosition.
            val playbackItem = PlaybackController.getInstance().loadSavedItem(key)
            callback.invoke(playbackItem?.lastPlayedPosition)
        })
    }

    @ReactMethod
    fun setMediaPlayPositionForKey(key: String, position: Int, callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            PlaybackController.getInstance().setPlaylistItemPosition(key, position)
            // JS always receives true once setPlaylistItemPosition returns; no result of the store
            // is checked.
            callback.invoke(true)
        })
    }

    @ReactMethod
    fun removeMediaPlayStateForKey(key: String, callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // JS always receives true once clearSavedItem returns.
            PlaybackController.getInstance().clearSavedItem(key)
            callback.invoke(true)
        })
    }

    @ReactMethod
    fun getAccessToken(callback: Callback) {
        // Runs synchronously. It scans the provider's headers for the exact key "Authorization"
        // and returns that header's full value. The first match wins. JS gets null when there is
        // no provider, no headers or no such key.
        val provider = getAuthProviderForCurrentContext()
        var token: String? = null
        if (provider?.getHeaders() != null) {
            for (pair in provider.getHeaders()!!) {
                if (pair.key == "Authorization") {
                    token = pair.value
                    break
                }
            }
        }
        callback.invoke(token)
    }

    @ReactMethod
    fun setTokenData(authProviderId: String, accessToken: String, refreshToken: String) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // The refresh token is stored on the current instance's user before any provider is
            // touched, so it is saved even if the loop below fails.
            ApplicationInstance.getCurrentInstance().appUser.setSapToken(refreshToken)
            val instanceList = ArrayList<ApplicationInstance>()
            try {
                // The root instance is always updated. The current instance is added only when it
                // is not equal to the root, so at most two instances receive the access token: one
                // when the current instance is the root, two otherwise.
                instanceList.add(ApplicationInstance.getRootInstance())
                if (ApplicationInstance.getCurrentInstance() != instanceList.get(instanceList.size - 1)) {
                    instanceList.add(ApplicationInstance.getCurrentInstance())
                }
                // An instance whose auth manager has no provider with authProviderId is skipped.
                // Because the catch covers the whole loop, an exception in the first instance also
                // stops the update of the second.
                for (instance in instanceList) {
                    val provider = instance.authManager.getProviderById(authProviderId)
                    provider?.setAuthorization(accessToken)
                    provider?.saveToken()
                }
            } catch (e: Exception) {
                //do nothing
            }
        })
    }

    @ReactMethod
    fun setRefreshToken(refreshToken: String?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Updates only the stored refresh token; no provider's authorization changes.
            ApplicationInstance.getCurrentInstance().appUser.setSapToken(refreshToken)
        })
    }

    @ReactMethod
    fun getTheme(callback: Callback) {
        val activeInstance = ApplicationInstance.getCurrentInstance()
        // Reads the palette stored under "theme"; a missing palette counts as a white primary
        // color. A primary color with enough contrast against white yields "dark", and any other
        // yields "light".
        val palette = activeInstance.displayOptions.getPalette("theme")
        val primaryColor = palette?.primaryColor ?: Color.WHITE
        val theme = if (ColorUtil.hasEnoughContrast(primaryColor, Color.WHITE)) "dark" else "light"
        callback.invoke(theme)
    }

    @ReactMethod
    fun setCurrentScreenHasMedia(hasMedia: Boolean) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Uses the app-wide current activity rather than the module's currentActivity.
            val instance = TheChurchApp.getCurrentActivity()
            if (instance is BaseActivity) {
                val actionHandler = instance.getNavigationHandler()
                // The menu is invalidated only when the flag actually changes, so repeated calls
                // with the same value do not rebuild the options menu.
                if (actionHandler != null && actionHandler.hasMedia != hasMedia) {
                    actionHandler.hasMedia = hasMedia
                    instance.invalidateOptionsMenu()
                }
            }
        })
    }

    @ReactMethod
    fun registerActiveAppForPushNotifications() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Registers the current application instance for push.
            PushUtil.registerForPush(
                    ApplicationInstance.getCurrentInstance())
        })
    }

    @ReactMethod
    fun setStatusBarVisibility(visibility: Boolean, isAnimated: Boolean?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Each branch clears one fullscreen flag before adding the other, so this method never
            // leaves both set.
            val activity = currentActivity as? BaseActivity ?: return@Runnable
            val window = activity.getWindow()
            if (visibility == true) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        })
    }

    @ReactMethod
    fun registerActiveAppForPushNotificationsWithNativeSoftPrompt() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            PushUtil.promptForPushNotifications(
                    ApplicationInstance.getCurrentInstance())
        })
    }

    @ReactMethod
    fun isActiveAppRegisteredForPushNotifications(callback: Callback) {
        // The check runs on the main looper, and the result is delivered from there.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { callback.invoke(PushUtil.isPushRegistered(ApplicationInstance.getCurrentInstance())) })
    }

    @ReactMethod
    fun isPermissionEnabledForPushNotifications(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { callback.invoke(PushUtil.areSystemNotificationsEnabled()) })
    }

    @ReactMethod
    fun unregisterAppFromPushNotifications(appKey: String) {
        // Builds an AppHandler from the given key for the registry removal, instead of looking up
        // an existing handler.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { PushUtil.removeFromRegistry(AppHandler(appKey)) })
    }

    @ReactMethod
    fun getAppLaunchCount(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { callback.invoke(TheChurchApp.getLaunchCount()) })
    }

    @ReactMethod
    fun getActionMenuCoordinates(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // JS receives an empty map unless the current activity is an active BaseActivity that
            // contains the media action menu button.
            val map = Arguments.createMap()
            val activity = currentActivity as? BaseActivity
            if (activity != null && activity.isActive) {
                val button = activity.findViewById<View?>(R.id.media_action_menu_button)
                val density = DeviceUtils.getDisplayMetrics().density.toDouble()
                if (button != null) {
                    val coordinates = IntArray(2)
                    // The position is relative to the window, not the screen. All four values are
                    // converted from pixels to dp: a button 144 px wide at density 3.0 is reported
                    // as width 48.0.
                    button.getLocationInWindow(coordinates)
                    map.putDouble("width", button.getWidth() / density)
                    map.putDouble("height", button.getHeight() / density)
                    map.putDouble("x", coordinates[0] / density)
                    map.putDouble("y", coordinates[1] / density)
                }
            }
            callback.invoke(map)
        })
    }

    @ReactMethod
    fun setReactNativeAppIsAtRoot(isAtRoot: Boolean?) {
    }

    @ReactMethod
    fun logEvent(event: String, metadata: ReadableMap?) {
        // A null metadata map reaches the analytics call as null rather than as an empty map.
        Analytics.logAnalyticsEvent(event, metadata?.toHashMap())
    }

    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        // Runs synchronously. The result is 0 unless the main toolbar exists and is VISIBLE.
        val densityMetrics = DeviceUtils.getDisplayMetrics()
        val density = densityMetrics.density.toDouble()
        val activity = currentActivity
        val toolbar = activity?.findViewById<View?>(R.id.main_toolbar)
        var actionBarHeight = 0
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            val tv = TypedValue()
            // Uses the theme's actionBarSize attribute rather than the toolbar's measured height,
            // converted to dp and truncated. For example, 168 px at density 3.5 gives 48.
            if (TheChurchApp.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = (TypedValue.complexToDimensionPixelSize(tv.data, TheChurchApp.getAppContext().getResources().getDisplayMetrics()) / density).toInt()
            }
        }
        callback.invoke(actionBarHeight)
    }

    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        val activity = currentActivity
        val tabbar: View? = activity?.findViewById<View?>(R.id.bottom_tabbar)
        // Uses the tab bar's measured height, which is 0 when it is absent, converted to dp and
        // truncated to an Int: 168 px at density 2.625 gives 64.
        val height = if (tabbar != null) tabbar.getHeight() else 0
        val densityMetrics = DeviceUtils.getDisplayMetrics()
        val density = densityMetrics.density.toDouble()
        callback.invoke((height / density).toInt())
    }

    @ReactMethod
    fun getSafeAreaInsets(callback: Callback) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // JS receives an empty map unless the current activity is a FragmentHostActivity whose
            // active navigation handler holds a MediaFragment that returns a rect.
            val safeAreaInsets = Arguments.createMap()
            val activity = TheChurchApp.getCurrentActivity() as? FragmentHostActivity
            val handler = if (activity != null) activity.getActiveNavigationHandler() else null
            val fragment = if (handler != null) handler.getFragment() as? MediaFragment else null
            val densityMetrics = DeviceUtils.getDisplayMetrics()
            val density = densityMetrics.density.toDouble()
            val rect = if (fragment != null) fragment.getSafeAreaInsets() else null
            if (rect != null) {
                // The rect's edges are in pixels and are sent as dp doubles: a bottom inset of 63
                // px at density 2.625 becomes 24.0.
                safeAreaInsets.putDouble("bottom", rect.bottom / density)
                safeAreaInsets.putDouble("top", rect.top / density)
                safeAreaInsets.putDouble("right", rect.right / density)
                safeAreaInsets.putDouble("left", rect.left / density)
            }
            callback.invoke(safeAreaInsets)
        })
    }

    @ReactMethod
    fun dispatchAction(actionFields: ReadableMap?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            try {
                val b = GsonBuilder().create()
                // The map is serialized to a JSON object and wrapped in square brackets, so
                // CreateHandler receives a one-element array string: {"a":1} becomes [{"a":1}].
                // Gson writes a null map as "null", which gives "[null]".
                val json = b.toJson(actionFields?.toHashMap())
                val formattedJson = String.format("[%s]", json)
                val handler = ActionHandler.CreateHandler(formattedJson)

                // Only handlers that are NavigationHandlers navigate; any other result is dropped.
                if (handler is NavigationHandler) {
                    val activity: Activity? = currentActivity
                    val nhandler = handler
                    nhandler.navigate(activity)
                }
            } catch (ex: Exception) {
                // Any failure while parsing or navigating is only logged at debug level, and JS is
                // not told.
                Log.d("dispatchAction:", ex.localizedMessage)
            }
        })
    }

    @ReactMethod
    fun dispatchPushNotificationPromptIfNeeded() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { PushUtil.showPendingPushPrompt() })
    }

    @ReactMethod
    fun emitGuestToken(token: String?) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { GuestTokenManager.instance.onTokenReceived(token) })
    }

    @ReactMethod
    fun dispatchLink(link: String) {
        // Unlike dispatchAction, this runs on the calling thread. URIs that are neither sap links
        // nor app links are ignored without any notice to JS.
        val uri = Uri.parse(link)
        if (UriUtils.isSapLink(uri) || UriUtils.isAppLink(uri)) {
            val handler = ActionHandler.createSapActionItem(uri)
            if (handler is NavigationHandler) {
                handler.navigate(currentActivity)
            }
        }
    }

    @ReactMethod
    fun getMediaDownloadState(key: String?, callback: Callback) {
        // A null key or a key with no library item counts as UNKNOWN, which JS receives as "none".
        val item = PlaylistLibrary.getItem(key)
        val status: PlaylistItem.DownloadState = item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        callback.invoke(getDownloadStatus(status))
    }

    // Media Download Events
    fun mediaDownloadEventReceived(intent: Intent) {
        // The status is looked up in the library when the broadcast is received, not taken from
        // the intent. The event carries the state at that moment together with the key.
        val downloadKey = intent.getStringExtra("downloadKey")
        val map = Arguments.createMap()
        val status: PlaylistItem.DownloadState = PlaylistLibrary.getItem(downloadKey)?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        map.putString("status", getDownloadStatus(status))
        map.putString("key", downloadKey)
        sendEvent(this.getReactApplicationContext(), "DownloadStatusChanged", map)
    }

    // Top Bar Style
    fun topBarStyleChangedEventReceived(intent: Intent) {
        // The "style" extra is forwarded as a raw string, which may be null, inside the
        // "TopBarStyleChanged" event.
        val style = intent.getStringExtra("style")
        val map = Arguments.createMap()
        map.putString("style", style)
        sendEvent(this.getReactApplicationContext(), "TopBarStyleChanged", map)
    }

    @ReactMethod
    fun updateChatTotalUnreadNumber(count: Int) {
        // The count goes to TopBar's static updater on the main looper.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { TopBar.updateChatUnreadCount(count) })
    }

    // Logout Events
    fun logoutEventReceived(accessToken: String?) {
        //only send logout event to react controller if visible
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                //do nothing
            }

            override fun onActivityStarted(activity: Activity) {
                //do nothing
            }

            // The logout waits for the next resume of a MainActivity. A MainActivity that is
            // already resumed triggers it only when it resumes again. The launch bundle carries
            // the token, the current app key and a moduleCommand named "logout". Each broadcast
            // adds its own callback, so two logouts before a resume start the Common module twice,
            // and the second start replaces the first.
            override fun onActivityResumed(activity: Activity) {
                if (activity is MainActivity) {
                    val bundle = Bundle()
                    bundle.putString("accessToken", accessToken)
                    bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
                    val logout = Bundle()
                    logout.putString("name", "logout")
                    bundle.putBundle("moduleCommand", logout)
                    registerCommonModule(activity, bundle)
                    // The callback removes itself after the first MainActivity resume, so later
                    // resumes do not repeat the logout.
                    TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                //do nothing
            }

            override fun onActivityStopped(activity: Activity) {
                //do nothing
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                //do nothing
            }

            override fun onActivityDestroyed(activity: Activity) {
                //do nothing
            }
        })
    }

    // Bridge Helpers
    @ReactMethod
    fun dismiss() {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Finishes whichever activity is current; when there is none, nothing happens beyond
            // the log line.
            Log.e(TAG, "dismiss()")
            val activity = currentActivity
            activity?.finish()
        })
    }

    @ReactMethod
    fun getMediaPlaybackStateInfo(callback: Callback) {
        // The playback state is read on the main looper and handed to JS.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { callback.invoke(PlaybackParams.playbackStateInfo()) })
    }

    @ReactMethod
    fun togglePlayPause() {
        // The play/pause toggle is applied on the main looper.
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable { PlaybackController.getInstance().togglePlayPause() })
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // No native bookkeeping for event listeners.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // No native bookkeeping for event listeners.
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        Handler(TheChurchApp.getAppContext().mainLooper).post(Runnable {
            // Built with the application context, since a Toast needs no activity. It is shown on
            // the main looper for the long duration.
            val toast: Toast = Toast.makeText(
                    reactApplicationContext,
                    message,
                    Toast.LENGTH_LONG)
            toast.show()
        })
    }

    /**
     * React Native registers the module under this name, so JS code must use the same string to
     * reach it.
     */
    override fun getName(): String {
        return "ReactPlatformBridge"
    }

    companion object {
        /**
         * Tag used for the error-level log lines in authFailed and dismiss.
         */
        private val TAG: String = "ReactPlatformBridge"
        /**
         * Holds the one live "Common" delegate for the process. Being static, it outlives any
         * single bridge instance, and registerCommonModule replaces it.
         */
        private var commonModuleReactDelegate: ReactDelegate? = null
        /**
         * The lifecycle callback tied to the current delegate. It is kept so that the next
         * registration can unregister it.
         */
        private var commonModuleLifecycle: Application.ActivityLifecycleCallbacks? = null

        /**
         * Ignores every event while the current instance has no selected provider. On FINISHED the
         * receiver unregisters itself and emits the result for the providerId captured when it was
         * created; other event types leave it listening. The intent must carry an AuthEventType
         * under "eventType", or the cast fails.
         */
        private fun createAuthReceiver(providerId: String?): BroadcastReceiver {
            return object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val provider = GuestTokenManager.instance.appStack.getCurrent().authManager.getSelectedProvider()
                    if (provider != null) {
                        val state: AuthProvider.AuthEventType = intent.getSerializableExtra("eventType") as AuthProvider.AuthEventType
                        when (state) {
                            AuthProvider.AuthEventType.FINISHED -> {
                                LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this)
                                emitAuthorizationResult(intent, providerId)
                            }

                            else -> {}
                        }
                    }
                }
            }
        }

        fun emitAuthorizationResult(intent: Intent, authProviderId: String?) {
            // Casts the application context to TheChurchApp to reach its React host. If no React
            // context exists yet, the result is dropped rather than queued, unlike
            // emitModuleCommand.
            val reactInstance = (TheChurchApp.getAppContext() as TheChurchApp).reactNativeHost
            val host = reactInstance.reactInstanceManager
            val context = host.currentReactContext
            if (context == null) {
                return
            }

            val authProvider = GuestTokenManager.instance.appStack.getCurrent().authManager.getProviderById(authProviderId)
            // Success requires both that there is no "error" byte array and that "success" is
            // true. A missing "success" extra defaults to false and produces "AuthorizationError"
            // with an empty map.
            val success = intent.getByteArrayExtra("error") == null && intent.getBooleanExtra("success", false)
            val payload = if (success) {
                var token: String? = null
                if (authProvider?.getHeaders() != null) {
                    for (pair in authProvider.getHeaders()!!) {
                        if (pair.key == "Authorization") {
                            token = pair.value
                            break
                        }
                    }
                }

                val payload = Arguments.createMap()
                payload.putString("token", token)
                // The success payload pairs the Authorization header value, or null, with the
                // current user's stored refresh token.
                payload.putString("refreshToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)
                payload
            } else {
                val payload = Arguments.createMap()
                payload
            }
            sendEvent(context, if (success) "AuthorizationChanged" else "AuthorizationError", payload)
        }

        /**
         * A null payload is ignored. Otherwise the Gson object is converted to a ReadableMap and
         * sent through emitModuleCommand.
         */
        fun emitModuleCommandJson(payload: JsonObject?) {
            if (payload == null) {
                return
            }
            emitModuleCommand(ReactJsonUtils.convertObject(payload))
        }

        fun emitModuleCommand(payload: ReadableMap?) {
            if (payload == null) {
                return
            }
            val map = Arguments.createMap()
            // The payload is wrapped under "moduleCommand" before it is sent as the
            // "ModuleCommand" event.
            map.putMap("moduleCommand", payload)
            val reactInstance = (TheChurchApp.getAppContext() as TheChurchApp).reactNativeHost
            val host = reactInstance.reactInstanceManager
            val rnContext = host.currentReactContext
            // Without a React context, a one-shot listener is added and context creation is
            // started in the background. The event goes out once the context is initialized, and
            // the listener then removes itself. Each early call adds its own listener, so each
            // queued command is still sent.
            if (rnContext == null) {
                val callback: ReactInstanceEventListener = object : ReactInstanceEventListener {
                    override fun onReactContextInitialized(reactContext: ReactContext) {
                        sendEvent(reactContext, "ModuleCommand", map)
                        host.removeReactInstanceEventListener(this)
                    }
                }
                host.addReactInstanceEventListener(callback)
                host.createReactContextInBackground()
            } else {
                sendEvent(rnContext, "ModuleCommand", map)
            }
        }

        fun registerCommonModule(context: Context, payload: Bundle?) {
            // Any context that is not an Activity makes this a no-op, and the previous module is
            // then left running.
            if (context !is Activity) {
                return
            }
            val activity = context


            // kill any prior module.
            if (commonModuleReactDelegate != null) {
                // The previous delegate and its lifecycle callback are torn down before the new
                // ones are created, so at most one Common module is hosted at a time.
                commonModuleReactDelegate!!.onHostDestroy()
                commonModuleReactDelegate = null
            }
            if (commonModuleLifecycle != null) {
                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(commonModuleLifecycle)
                commonModuleLifecycle = null
            }

            // setup new delegate
            val root = activity.findViewById<ConstraintLayout?>(R.id.react_container_for_common)
            if (root != null) {
                // Clears the container before the new root view is added, so no stale view from
                // the previous delegate stays on screen.
                root.removeAllViews()
            }

            // When the application is not a ReactApplication, the delegate is built with a null
            // host.
            val application = if (activity.application is ReactApplication) activity.application as ReactApplication else null
            val reactInstance = application?.reactNativeHost
            // The payload becomes the launch options of the "Common" component. The delegate is
            // kept in a local variable as well as in the field, so the callback below always
            // refers to this registration's delegate, even after the field is replaced.
            var delegate: ReactDelegate? = ReactDelegate(activity, reactInstance, "Common", payload)
            commonModuleReactDelegate = delegate
            // A fresh delegate has no root view yet, so loadApp runs and creates one.
            if (delegate!!.reactRootView == null) {
                delegate?.loadApp()

                // Attach to parent
                if (root != null) {
                    // Wrap-content size with all four edges tied to the parent centers the root
                    // view in the container.
                    val lp = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    // Index 0 places the React root view beneath the container's other children in
                    // drawing order.
                    root.addView(delegate?.reactRootView, 0, lp)
                }
            }

            // Destroying the earlier delegate took the activity from React, so an activity that is
            // resumed, or resuming now (the logout receiver calls this from onActivityResumed), is
            // handed to the new one; the callback below forwards later ones.
            if (TheChurchApp.getCurrentActivity() === activity && (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
                delegate?.onHostResume()
            }

            // Setup to ensure pause and resume are called.
            commonModuleLifecycle = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(createdActivity: Activity, savedInstanceState: Bundle?) {
                }

                override fun onActivityStarted(startedActivity: Activity) {
                }

                // Only resumes of the activity that created this registration are forwarded to the
                // delegate.
                override fun onActivityResumed(resumedActivity: Activity) {
                    if (activity == resumedActivity) {
                        delegate?.onHostResume()
                    }
                }

                // Pauses of other activities are ignored. Only the owning activity's pause reaches
                // closeQuietly.
                override fun onActivityPaused(pausedActivity: Activity) {
                    if (activity == pausedActivity) {
                        ReactJsonUtils.closeQuietly(delegate)
                    }
                }

                override fun onActivityStopped(stoppedActivity: Activity) {
                }

                override fun onActivitySaveInstanceState(savingActivity: Activity, outState: Bundle) {
                }

                // On destroy, the delegate is released and the callback removes itself, so neither
                // outlives the activity. The companion fields still hold the callback and the
                // destroyed delegate until the next registerCommonModule call clears them.
                override fun onActivityDestroyed(destroyedActivity: Activity) {
                    if (activity == destroyedActivity) {
                        delegate?.onHostDestroy()
                        delegate = null
                        TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
                    }
                }
            }
            // The callback is registered last, after the delegate is created and attached, and it
            // starts receiving the activity's later lifecycle events.
            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(commonModuleLifecycle)
        }

        fun emitScreenVisibility(fragment: ReactNativeHost?, nativeEventKey: String, visibility: Boolean) {
            // The parameter is a ReactNativeHost despite its name. Nothing is sent when it is null
            // or its React context has not been created yet.
            val reactInstance = if (fragment != null) fragment.reactInstanceManager else null
            val context = reactInstance?.currentReactContext
            if (context != null) {
                val map = Arguments.createMap()
                // JS receives the caller's event key together with the visibility flag, so it can
                // tell which screen changed.
                map.putString("nativeEventKey", nativeEventKey)
                map.putBoolean("visible", visibility)
                sendEvent(context, "ScreenVisibilityChanged", map)
            }
        }

        fun emitEvent(context: Context, eventName: String, payload: HashMap<String?, Any?>?) {
            // Accepts either an Application or an Activity context. Any other kind of context
            // leaves the application null, and nothing is emitted.
            var application: Application? = context as? Application
            if (application == null) {
                application = (context as? Activity)?.application
            }
            val reactInstance = (application as? ReactApplication)?.reactNativeHost
            val host = reactInstance?.reactInstanceManager
            val rnContext = host?.currentReactContext
            // The event is dropped rather than queued when the React context does not exist yet.
            if (rnContext != null) {
                val writableMap = toWritableMap(payload)
                rnContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, writableMap)
            }
        }

        /**
         * Copies only String, Boolean, Int and Double values; every other type, including Long,
         * Float, nested maps and null values, is silently skipped. For example, {"a":1, "b":2L,
         * "c":null} becomes {"a":1}. A null payload gives an empty map.
         */
        private fun toWritableMap(payload: HashMap<String?, Any?>?): WritableMap {
            val newMap = Arguments.createMap()
            if (payload == null) {
                return newMap
            }
            for ((key, value) in payload) {
                if (value is String) {
                    newMap.putString(key, value)
                } else if (value is Boolean) {
                    newMap.putBoolean(key, value)
                } else if (value is Int) {
                    newMap.putInt(key, value)
                } else if (value is Double) {
                    newMap.putDouble(key, value)
                }
            }
            return newMap
        }

        fun sendEvent(reactContext: ReactContext, eventName: String, payload: WritableMap?) {
            // No null check is done here; callers must pass a live React context.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, payload)
        }

        fun registerAuthProviderReceiver(providerId: String?) {
            // Each call registers a new receiver for "authProviderEvent". It stays registered
            // until a FINISHED event arrives, so repeated calls before then leave several
            // receivers, and each of them will emit a result.
            val receiver = createAuthReceiver(providerId)
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(receiver, IntentFilter("authProviderEvent"))
        }

        private fun getDownloadStatus(status: PlaylistItem.DownloadState): String {
            when (status) {
                // Pending and in-progress downloads both report "in_progress", a complete one
                // reports "completed", and UNKNOWN or any other state reports "none".
                PlaylistItem.DownloadState.DOWNLOAD_PENDING, PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS -> return "in_progress"
                PlaylistItem.DownloadState.DOWNLOAD_COMPLETE -> return "completed"
                PlaylistItem.DownloadState.UNKNOWN -> return "none"
                else -> return "none"
            }
        }

        /**
         * With JvmStatic, Java callers can invoke ReactPlatformBridge.registerAuthReceiver without
         * going through Companion; the method simply delegates to registerAuthProviderReceiver.
         */
        @JvmStatic
        fun registerAuthReceiver(providerId: String?) {
            registerAuthProviderReceiver(providerId)
        }
    }
}
