/*
 * A round, clickable and focusable frame that holds a 40dp play icon over an oval background
 * wrapped in a ripple. The drawables are built once and kept in fields. The three setters recolour
 * the oval fill, the icon tint and the ripple in place, so a caller can apply the top bar palette
 * at any time after construction.
 */
package com.lanmetra.widgets.topBar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The action view of the now-playing menu item: a round button with a play icon that shows media
 * is queued. Its colours follow the top bar palette.
 */
class NowPlayingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val shape = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
    }
    /**
     * The ripple colour starts transparent; setRippleColor replaces it on this same drawable.
     */
    private val ripple = RippleDrawable(ColorStateList.valueOf(Color.TRANSPARENT), shape, null)
    private val icon = ImageView(context)

    init {
        val size = (40 * resources.displayMetrics.density).toInt()
        // 8dp on each side leaves 24dp for the icon inside the 40dp square; at density 3.0 that is
        // 120px with 24px of padding.
        val padding = (8 * resources.displayMetrics.density).toInt()
        icon.setImageResource(android.R.drawable.ic_media_play)
        icon.setPadding(padding, padding, padding, padding)
        addView(icon, LayoutParams(size, size, Gravity.CENTER))
        background = ripple
        isClickable = true
        isFocusable = true
    }

    fun setTintBackgroundColor(color: Int) {
        shape.setColor(color)
    }

    fun setTintForegroundColor(color: Int) {
        icon.imageTintList = ColorStateList.valueOf(color)
    }

    fun setRippleColor(color: Int) {
        ripple.setColor(ColorStateList.valueOf(color))
    }
}
