/*
 * Keeps swipe-to-refresh from taking over horizontal gestures. On touch down it records the x
 * position; on each move, if the finger has gone further sideways than the system touch slop, it
 * declines to intercept so child views keep the gesture. Every other case is left to
 * SwipeRefreshLayout's own interception.
 */
package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class PullToRefreshLayout : SwipeRefreshLayout {
    private var mPrevX: Float = 0.toFloat()
    /**
     * Read from ViewConfiguration, so it is the platform's touch slop scaled for the screen
     * density.
     */
    private val mTouchSlop: Int

    constructor(context: Context) : super(context) {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // The x position at touch down is the reference every later move is compared with.
            MotionEvent.ACTION_DOWN -> mPrevX = MotionEvent.obtain(ev).x
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down position, not from the previous move, for example slop 16
                // px and a finger 20 px sideways gives a distance above the slop.
                val xDiff = Math.abs(ev.x - mPrevX)

                // Increase touch slop if you want to bias vertical scrolling
                if (xDiff > mTouchSlop) {
                    // Returning false leaves this move to the child views; smaller sideways moves
                    // fall through to the superclass.
                    return false
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
