/*
 * Shows the "PlayerOverlay" React Native component inside a MediaLayout and forwards
 * PlaybackController property changes to JavaScript as "MediaPlaybackStateChanged" events. The
 * callback is registered in onCreate and removed in onDestroy, so events flow for the fragment's
 * whole life, not only while it is visible. onResume finishes the activity when there is neither
 * an active session nor a saved playlist. Otherwise, resume and pause set the controller's
 * playlistLoaded flag to false and true respectively, then refresh the layout. The layout is built
 * once and released in onDestroy.
 */
package com.lanmetra.thechurchapp.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.Observable

import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.TopBarStyler

/**
 * Sets up the media UI and manages its lifecycle.
 */
class MediaFragment : ReactNativeHandlerFragment {

    private var layout: MediaLayout? = null

    /**
     * Each forwarded change builds a fresh snapshot; if the host, its instance manager or the
     * current React context is missing, the event is dropped.
     */
    private val mediaPlaybackChangeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            // changes of property 11 are not forwarded
            if (propertyId == 11) {
                return
            }
            val reactNativeHost = getReactNativeHost()
            val instance = reactNativeHost?.reactInstanceManager
            val reactContext = instance?.currentReactContext
                ?: return
            val playbackParams = PlaybackParams.buildPlaybackParams()
            ReactPlatformBridge.sendEvent(
                reactContext,
                "MediaPlaybackStateChanged",
                playbackParams
            )
        }
    }

    override fun reactNativePassThroughTouchesEnabled(): Boolean {
        return true
    }

    override fun supportsConnectionBar(): Boolean {
        return false
    }

    override fun getReactMainComponentName(): String {
        return "PlayerOverlay"
    }

    constructor() {}

    @SuppressLint("ValidFragment")
    constructor(handler: PlaylistHandler) : super(handler) {}

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
        // Pairs with the removal in onDestroy; without it the callback would keep this fragment
        // reachable from the singleton.
        PlaybackController.getInstance().addOnPropertyChangedCallback(mediaPlaybackChangeCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Built only on the first call; later calls return the same layout.
        if (layout == null) {
            layout = MediaLayout(activity, view)
        }

        // Returns the MediaLayout wrapping the React view rather than the view from super.
        return layout
    }

    override fun onResume() {
        super.onResume()

        // With nothing to play, the host activity is finished and the media refresh is skipped.
        if (!PlaybackController.getInstance().isSessionActive && !PlaybackController.getInstance().hasSavedPlaylist()) {
            activity?.finish()
            return
        }

        // playlistLoaded is false while this screen is resumed and true once it pauses.
        PlaybackController.getInstance().playlistLoaded = false
        layout?.refreshMediaState()

    }

    override fun onPause() {
        super.onPause()

        PlaybackController.getInstance().playlistLoaded = true
        layout?.refreshMediaState()
    }

    override fun onDestroy() {
        super.onDestroy()

        PlaybackController.getInstance().removeOnPropertyChangedCallback(mediaPlaybackChangeCallback)

        layout?.release()
        layout = null
    }

    /**
     * Null before the layout exists or after onDestroy.
     */
    fun getSafeAreaInsets(): Rect? {
        return layout?.systemInsets
    }
    //endregion

    override fun getThemeBuilderForBottomBar(): TopBarStyler.Builder {
        // Keeps the superclass bottom-bar styling but overrides its gravity with NO_GRAVITY.
        return super.getThemeBuilderForBottomBar().setGravity(Gravity.NO_GRAVITY)
    }

    // region React Native


    override fun createReactDelegate(
        activity: Activity?,
        nativeHost: ReactNativeHost?,
        componentName: String,
        launchOptions: Bundle?
    ): ReactDelegate {
        // The caller's launchOptions are replaced by props from a new ReactNativeHandler.
        return super.createReactDelegate(
            activity,
            nativeHost,
            componentName,
            ReactNativeHandler().getProps()
        )
    }

    override fun getSupportedOrientations(): Int {
        // From Android P (API 28) the user's rotation preference is followed; older versions
        // rotate by sensor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
