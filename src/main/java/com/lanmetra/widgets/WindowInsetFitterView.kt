/*
 * Pushes this layout away from system bars by adding window insets to its margins and can also pad
 * its children by the insets, each edge switched on by an XML flag. On API P and up, the insets
 * come through onApplyWindowInsets. Below P, onAttachedToWindow registers a one-shot pre-draw
 * listener that reads the insets from the activity's decor view, but only in
 * FullscreenFragmentActivity or MainActivity. fitToWindowInsets always adds the insets to margins
 * and paddings recorded on the first pass, so repeated calls never add up.
 */
package com.lanmetra.widgets

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.DeviceUtils
import java.util.WeakHashMap

class WindowInsetFitterView : ConstraintLayout {
    private var fitTop = false
    private var fitBottom = false
    private var fitLeft = false
    private var fitRight = false
    private var padChildTop = false
    private var padChildBottom = false
    private var padChildLeft = false
    private var padChildRight = false
    private var windowInsets = Rect()
    /**
     * -1 marks a margin not yet recorded; fitToWindowInsets fills each one on first use.
     */
    private var originalMarginTop = -1
    private var originalMarginBottom = -1
    private var originalMarginLeft = -1
    private var originalMarginRight = -1
    /**
     * Keys are child views, so each child's first-seen padding is kept as its base, and entries go
     * away when a child is garbage-collected.
     */
    private val originalChildPaddings = WeakHashMap<View, Rect>()

    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        commonInit(context, attrs)
    }

    @Suppress("DEPRECATION")
    private fun applyWindowInsetsCompat() {
        // The context is cast straight to Activity, so this requires the view to be created with
        // an Activity context.
        val activity = context as Activity
        if (activity !is FullscreenFragmentActivity && activity !is MainActivity) {
            return
        }
        val decorView = activity.window?.decorView
        viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Waits until the view has been laid out with a non-zero width, then removes
                    // itself so insets are applied only once. Returning true lets every frame
                    // draw.
                    if (width > 0) {
                        if (viewTreeObserver.isAlive) {
                            viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        decorView?.let { decor ->
                            windowInsets = DeviceUtils.getSystemUIInsets(decor)
                            fitToWindowInsets()
                        }
                    }
                    return true
                }
            }
        )
    }

    private fun commonInit(context: Context, attrs: AttributeSet?) {
        // Every flag defaults to false. The typed array is recycled after the reads.
        context.obtainStyledAttributes(attrs, R.styleable.WindowInsetFitterView).apply {
            fitTop = getBoolean(R.styleable.WindowInsetFitterView_fitTop, false)
            fitBottom = getBoolean(R.styleable.WindowInsetFitterView_fitBottom, false)
            fitLeft = getBoolean(R.styleable.WindowInsetFitterView_fitLeft, false)
            fitRight = getBoolean(R.styleable.WindowInsetFitterView_fitRight, false)
            padChildTop = getBoolean(R.styleable.WindowInsetFitterView_padChildTop, false)
            padChildBottom = getBoolean(R.styleable.WindowInsetFitterView_padChildBottom, false)
            padChildLeft = getBoolean(R.styleable.WindowInsetFitterView_padChildLeft, false)
            padChildRight = getBoolean(R.styleable.WindowInsetFitterView_padChildRight, false)
            recycle()
        }
    }

    private fun fitToWindowInsets() {
        // Pad children
        if (padChildTop || padChildBottom || padChildLeft || padChildRight) {
            for (i in 0 until childCount) {
                getChildAt(i)?.let { child ->
                    val original = originalChildPaddings.getOrPut(child) {
                        Rect(child.paddingLeft, child.paddingTop, child.paddingRight, child.paddingBottom)
                    }
                    var paddingTop = original.top
                    var paddingBottom = original.bottom
                    var paddingLeft = original.left
                    var paddingRight = original.right
                    // Top inset goes only to the first child and bottom inset only to the last,
                    // while left and right insets go to every child.
                    if (padChildTop && i == 0) {
                        paddingTop += windowInsets.top
                    }
                    if (padChildBottom && i == childCount - 1) {
                        paddingBottom += windowInsets.bottom
                    }
                    if (padChildLeft) {
                        paddingLeft += windowInsets.left
                    }
                    if (padChildRight) {
                        paddingRight += windowInsets.right
                    }
                    child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
            }
        }

        // Adjust this view's margins
        val lp = layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            if (originalMarginTop == -1) {
                originalMarginTop = lp.topMargin
            }
            if (originalMarginBottom == -1) {
                originalMarginBottom = lp.bottomMargin
            }
            if (originalMarginLeft == -1) {
                originalMarginLeft = lp.leftMargin
            }
            if (originalMarginRight == -1) {
                originalMarginRight = lp.rightMargin
            }
            val marginTop = originalMarginTop
            val marginBottom = originalMarginBottom
            val marginLeft = originalMarginLeft
            val marginRight = originalMarginRight
            if (fitTop) {
                lp.topMargin = marginTop + windowInsets.top
            }
            if (fitBottom) {
                lp.bottomMargin = marginBottom + windowInsets.bottom
            }
            if (fitLeft) {
                lp.leftMargin = marginLeft + windowInsets.left
            }
            if (fitRight) {
                lp.rightMargin = marginRight + windowInsets.right
            }
        }
        // Reassigning the layout params, even unchanged, makes the view request a new layout so
        // the new margins take effect.
        layoutParams = lp
    }

    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Uses the insets as returned by the parent implementation and passes that result on
        // unchanged.
        val result = super.onApplyWindowInsets(insets)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            windowInsets.top = result.systemWindowInsetTop
            windowInsets.bottom = result.systemWindowInsetBottom
            windowInsets.left = result.systemWindowInsetLeft
            windowInsets.right = result.systemWindowInsetRight
            fitToWindowInsets()
        }
        return result
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layout editor preview skips inset handling.
        if (isInEditMode) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            applyWindowInsetsCompat()
        }
    }
}
