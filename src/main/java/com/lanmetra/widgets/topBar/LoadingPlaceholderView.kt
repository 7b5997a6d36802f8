/*
 * A frame holding one indeterminate progress spinner, centred and 24dp square.
 */
package com.lanmetra.widgets.topBar

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Shown in the top bar's title slot while the app is loading: a small spinner in the middle.
 */
class LoadingPlaceholderView(context: Context) : FrameLayout(context) {
    init {
        // 24dp converted to pixels: at density 2.0 this is 48px, and toInt truncates any fraction.
        val size = (24 * resources.displayMetrics.density).toInt()
        val spinner = ProgressBar(context)
        spinner.isIndeterminate = true
        addView(spinner, LayoutParams(size, size, Gravity.CENTER))
    }
}
