/*
 * Draws the fragment host's content behind the system bars from onCreate and lets callers show or
 * hide those bars. It uses the insets controller on Android S and later, and window and system UI
 * flags on older versions. After each top bar change, it re-anchors the fragment container.
 */
package com.lanmetra.thechurchapp

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.handlers.common.PresentationStyle
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.s_BCR84X.R

/**
 * [FragmentHostActivity] that lays its content out behind the system bars.
 */
open class FullscreenFragmentActivity : FragmentHostActivity() {

    /**
     * Sets up this activity's fullscreen flags.
     */
    private fun setImmersiveFlags(uiShowing: Boolean) {
        // Showing the bars clears FLAG_FULLSCREEN and forces non-fullscreen, and hiding them does
        // the reverse, so only one of the two flags is ever set.
        if (uiShowing) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onTopBarChanged() {
        super.onTopBarChanged()

        // Only ConstraintLayout parameters are adjusted; any other layout type is left as it is.
        val layout = (findViewById<View>(R.id.fragment_container)?.layoutParams as? ConstraintLayout.LayoutParams)?.also {
            val style = getNavigationHandler()?.topBarStyle
            // Under a transparent or hidden top bar, or a KITMODAL presentation, the content
            // starts at the top of the parent. Otherwise it starts below the toolbar container.
            if (style == TopBarStyle.TRANSPARENT || style == TopBarStyle.HIDDEN || getNavigationHandler()?.presentationStyle == PresentationStyle.KITMODAL) {
                it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                it.topToBottom = ConstraintLayout.LayoutParams.UNSET
            } else {
                it.topToTop = ConstraintLayout.LayoutParams.UNSET
                it.topToBottom = R.id.toolbar_container
            }
        }

        if(layout != null){
            // Assigning the parameters back asks for a new layout, which changing their fields
            // alone would not do.
            findViewById<View?>(R.id.fragment_container)?.layoutParams = layout
        }
    }

    val isActionBarShowing: Boolean
        get() = getSupportActionBar()?.isShowing() ?: false

    @SuppressLint("InflateParams")
    public override fun onCreate(savedInstanceState: Bundle?) {
        val decorView = window.decorView
        // The flags are set before super.onCreate, so the window already draws behind the system
        // bars when that call runs.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            // LAYOUT_FULLSCREEN lets content sit under the status bar, and LAYOUT_STABLE keeps the
            // insets from shifting as the bars come and go.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        super.onCreate(savedInstanceState)
    }

    fun setSystemBarsVisible(visible: Boolean) {
        val decorView = window.decorView

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
           val systemBars = WindowInsets.Type.systemBars()

            if (visible) {
                decorView.windowInsetsController?.show(systemBars)
            } else {
                decorView.windowInsetsController?.hide(systemBars)
            }
        } else {

            // On older versions, the window flags cover the status bar and the HIDE_NAVIGATION bit
            // covers the navigation bar. The other visibility bits are left unchanged.
            setImmersiveFlags(visible)

            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (visible) {
                (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv())
            } else {
                (flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }

    }

    /**
     * This supplies the fullscreen host layout, which holds the fragment_container and
     * toolbar_container views used by onTopBarChanged.
     */
    override fun getLayoutId() = R.layout.fullscreen_fragment_host_activity
}
