/*
 * Lets a React Native surface lie over native content without blocking it. createRootView builds a
 * root view that checks each touch-down while the flag is on. It asks hitsChild whether the point
 * lands on visible content and declines the gesture when it lands on empty space, so the parent
 * can pass it on. The flag is read at every touch, so it can be switched at any time.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView

/**
 * A [ReactDelegate] whose root view, while pass-through is on, lets a touch that starts on no
 * visible child fall through to the views underneath.
 */
class PassThroughReactDelegate(
    activity: Activity?,
    reactNativeHost: ReactNativeHost?,
    mainComponentName: String,
    props: Bundle?,
) : ReactDelegate(activity, reactNativeHost, mainComponentName, props) {

    private var passThroughTouches = false

    fun setPassThroughTouches(passThrough: Boolean) {
        passThroughTouches = passThrough
    }

    private val hostActivity: Activity? = activity

    /**
     * Throws when the delegate was built without an activity, since the root view needs a context.
     */
    override fun createRootView(): ReactRootView =
        PassThroughRootView(hostActivity ?: throw IllegalStateException("PassThroughReactDelegate needs an activity"))

    private inner class PassThroughRootView(context: Context) : ReactRootView(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (passThroughTouches && ev.actionMasked == MotionEvent.ACTION_DOWN && !hitsChild(this, ev.x.toInt(), ev.y.toInt())) {
                // Returning false for ACTION_DOWN means this view receives none of the rest of
                // that gesture.
                return false
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    /**
     * True when the point (in [group]'s coordinates) lies on a visible descendant view.
     */
    private fun hitsChild(group: ViewGroup, x: Int, y: Int): Boolean {
        val bounds = Rect()
        for (i in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            child.getHitRect(bounds)
            if (!bounds.contains(x, y)) continue
            // A plain container with no background that is not clickable does not count as a hit;
            // its own children are searched instead, with the point shifted into the child's
            // coordinates.
            if (child !is ViewGroup || child.background != null || child.isClickable) return true
            if (hitsChild(child, x - child.left, y - child.top)) return true
        }
        return false
    }
}
