/*
 * Shows a live indicator made of a button, a dot and a label, and switches its look with
 * setActive. The views are found after inflating the live_badge layout in the constructors,
 * dropped on detach and found again on attach. Clicking the button starts playback and then
 * restarts the current item through PlaybackController. The active state uses the parsed active
 * dot color and plain white text; the inactive state uses white at 0.8 alpha for both.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.media.PlaybackController
import com.lanmetra.thechurchapp.s_BCR84X.R
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.ViewUtils

class LiveBadge : ConstraintLayout {
    private var button: Button? = null
    private var dot: View? = null
    private var textView: TextView? = null

    /**
     * Inactive dot and text use white at 0.8 alpha.
     */
    private val defaultDotColor = ColorUtil.withAlpha(Color.WHITE, 0.8f)
    private val activeDotColor = ColorUtil.parseColorOrDefault("#FF424F")

    private val defaultTextColor = ColorUtil.withAlpha(Color.WHITE, 0.8f)
    private val activeTextColor = Color.WHITE

    constructor(context: Context) : super(context) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        commonInit()
    }

    private fun commonInit() {
        val container: View = ViewUtils.inflate(R.layout.live_badge, this, context)
        bindViews(container)
    }

    private fun bindViews(container: View) {
        button = container.findViewById(R.id.button)
        dot = container.findViewById(R.id.dot)
        textView = container.findViewById(R.id.textView)

        button?.setOnClickListener {
            // play() is called before restartCurrent(), so playback runs again from the start of
            // the current item.
            PlaybackController.getInstance().play()
            PlaybackController.getInstance().restartCurrent()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The views are only null here after a detach, so a reattached badge looks them up again,
        // this time from the badge itself rather than from the inflated container.
        if (button == null) {
            bindViews(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The views are released on detach, after which setActive does nothing through the
        // null-safe calls. They are bound again when the view is attached again.
        button?.setOnClickListener(null)
        button = null
        dot = null
        textView = null
    }

    fun setActive(active: Boolean) {
        // Only the dot tint and the text color change; the button and its click action stay the
        // same in both states.
        if (active) {
            ViewUtils.setTintColor(dot, activeDotColor)
            textView?.setTextColor(activeTextColor)
        } else {
            ViewUtils.setTintColor(dot, defaultDotColor)
            textView?.setTextColor(defaultTextColor)
        }
    }
}
