/*
 * Hosts a React Native root view inside a handler fragment through a ReactDelegate. The view is
 * created in onCreateView from the handler's props and torn down in onDestroyView. Lifecycle,
 * back-key, key and activity-result events are forwarded to the delegate while it exists. On
 * resume and pause it tells React whether the screen is visible, using the handler's
 * nativeEventKey.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ReactJsonUtils

abstract class ReactNativeHandlerFragment : HandlerFragment {
    /**
     * Exists only between onCreateView and onDestroyView, so every use is null-safe.
     */
    private var mReactDelegate: ReactDelegate? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getLayoutResourceId(): Int {
        return R.layout.react_container
    }

    abstract fun getReactMainComponentName(): String

    protected open fun reactNativePassThroughTouchesEnabled() : Boolean {
        return false
    }

    /**
     * Creates the delegate that hosts the react view, passing touches through when enabled
     */
    protected open fun createReactDelegate(activity: Activity?, reactHost: ReactNativeHost?, mainComponentName: String, props: Bundle?)
        : ReactDelegate {
        // Subclasses opt into pass-through touches by overriding
        // reactNativePassThroughTouchesEnabled.
        return if (reactNativePassThroughTouchesEnabled()) {
            PassThroughReactDelegate(activity, reactHost, mainComponentName, props).apply {
                setPassThroughTouches(true)
            }
        } else {
            ReactDelegate(activity, reactHost, mainComponentName, props)
        }
    }

    open fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event is passed with key code 0. If there is no delegate, the result is false.
        return mReactDelegate?.shouldShowDevMenuOrReload(event?.keyCode ?: 0, event) == true
    }

    protected open fun getReactNativeHost(): ReactNativeHost {
        // Requires the hosting application to implement ReactApplication, otherwise the cast
        // throws.
        return (activity?.application as ReactApplication).getReactNativeHost()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        mReactDelegate?.onActivityResult(requestCode, resultCode, intent, true)
    }

    override fun onBackKeyPressed(): Boolean {
        // With no delegate, falls back to the base back handling.
        val onBackPressed = mReactDelegate?.onBackPressed() ?: return super.onBackKeyPressed()
        return onBackPressed
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Props are null when the handler is not a ReactNativeHandler.
        val props = (handler as? ReactNativeHandler)?.let {
            val initialProperties = it.getProps()
            // Assumes the hosting activity is a BaseActivity.
            initialProperties.putBoolean("isNativeNavStackAtRoot", (activity as BaseActivity).isRootScreen)
            initialProperties.putBoolean("headerShown", suppressMainToolbar())
            initialProperties
        }

        mReactDelegate = createReactDelegate(this.activity, getReactNativeHost(), getReactMainComponentName(), props)
        // Loads the app only when the delegate has no root view yet.
        if (mReactDelegate?.getReactRootView() == null) {
            mReactDelegate?.loadApp()
        }
        return mReactDelegate?.getReactRootView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Notifies the host of destruction, then drops the delegate so later events are ignored.
        mReactDelegate?.onHostDestroy()
        mReactDelegate = null
    }

    override fun onPause() {
        super.onPause()
        // The visibility event below is sent only when the handler has a nativeEventKey. It pairs
        // with the one sent in onResume.
        ReactJsonUtils.closeQuietly(mReactDelegate)

        (handler as? ReactNativeHandler)?.let { h ->
            h.nativeEventKey?.let { key ->
                ReactPlatformBridge.emitScreenVisibility(getReactNativeHost(), key, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the React host before reporting the screen as visible.
        mReactDelegate?.onHostResume()

        (handler as? ReactNativeHandler)?.let { h ->
            h.nativeEventKey?.let { key ->
                ReactPlatformBridge.emitScreenVisibility(getReactNativeHost(), key, true)
            }
        }
    }
}
